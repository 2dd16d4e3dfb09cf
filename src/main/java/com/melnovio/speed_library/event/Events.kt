package com.melnovio.speed_library.event

/** Posted when the stored user changed. */
class UserInfoEvent

/** Posted when the stored user was logged out. */
class LogoutEvent
