package com.news.dallalor

/** TEMPORARY (issue 6, until issue 4's version lands): QuickPlayAnalyticsManager only constructs it. */
class AuthorizationConfig
