/*
 * Lets a caller run a function once the named permission is held.
 */
package com.seltevo.tukuoroclient.Main

interface PermissionChecker {
    fun callWithPermissionCheck(permission : String, function : () -> Unit)
}
