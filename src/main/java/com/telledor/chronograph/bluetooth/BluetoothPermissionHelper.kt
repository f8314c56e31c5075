/*
 * Works out which runtime permissions BLE scanning and connecting need on the running Android
 * version. It also reports whether those permissions are granted and, below Android 12, whether
 * location services are on. hasAllPermissions checks exactly the list that getRequiredPermissions
 * returns, so the two always agree.
 */
package com.telledor.chronograph.bluetooth

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

object BluetoothPermissionHelper {

    fun getRequiredPermissions(): Array<String> {
        // Android 12 and later use the Bluetooth scan and connect permissions; older versions need
        // fine location instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun hasAllPermissions(context: Context): Boolean {
        val permissions = getRequiredPermissions()
        // The result is true only when every listed permission is granted.
        return permissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun isLocationServiceEnabled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true // Não requer localização para BLE em Android 12+
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // A missing LocationManager counts as location being disabled.
        return locationManager?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false
    }
}
