package com.soldavel.mppos.security

import com.soldavel.mppos.LicenseStatus

object LicenseManager {
    fun getStatus(): LicenseStatus = TODO("licensing")
    fun activate(key: String): Boolean = TODO("licensing")
}
