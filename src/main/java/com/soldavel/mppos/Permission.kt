package com.soldavel.mppos

/**
 * Rights carried by name in a user's row and in the JWT `permissions` claim.
 */
enum class Permission { VIEW_REPORTS, CREATE_SALE, PROCESS_RETURN, MANAGE_SETTINGS, MANAGE_BACKUP }
