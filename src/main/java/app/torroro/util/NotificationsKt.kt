@file:JvmName("NotificationsKt")

package app.torroro.util

fun showInAppNotification(msg: String) {
}
