/*
 * Holds one permission string with three Int values (0 unless given) and a showPurpose flag;
 * toString prints all five.
 */
package com.baidu.duer.superapp.core.permission

class PermissionInfo(
    val permission: String,
    val name: Int = 0,
    val descTitle: Int = 0,
    val descMessage: Int = 0,
    val showPurpose: Boolean = false
) {
    override fun toString(): String =
        "PermissionInfo(permission=$permission, name=$name, descTitle=$descTitle, descMessage=$descMessage, showPurpose=$showPurpose)"
}
