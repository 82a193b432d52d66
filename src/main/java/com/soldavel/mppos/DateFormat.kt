package com.soldavel.mppos

import java.text.SimpleDateFormat
import java.util.Date

/**
 * yyyy-MM-dd HH:mm in the server's local zone.
 */
fun formatDateTime(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(millis))
