package com.example.viewmodel

import android.app.Application
import com.example.model.CallRecord
import com.example.model.callsCsv
import java.io.File

// Writes the calls as CSV into the "exports" folder of the app's cache dir.
internal suspend fun exportCallsFile(app: Application, calls: List<CallRecord>): File {
    // mkdirs leaves an existing folder in place.
    val dir = File(app.cacheDir, "exports").apply { mkdirs() }
    // The file name is fixed, so each export replaces the previous file.
    return File(dir, "receptionist-calls.csv").apply { writeText(callsCsv(calls)) }
}
