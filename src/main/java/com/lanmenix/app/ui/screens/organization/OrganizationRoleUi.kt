package com.lanmenix.app.ui.screens.organization

/**
 * The roles the chat info screen offers for a participant; wireValue is the string the server
 * takes.
 */
enum class OrganizationRoleUi(val wireValue: String) {
    Admin("admin"),
    Member("member"),
}
