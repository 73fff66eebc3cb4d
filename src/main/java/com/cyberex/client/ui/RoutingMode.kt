package com.cyberex.client.ui

/** App exceptions mode: ExcludeSelected keeps the ticked apps out of the VPN, IncludeSelected routes only them. */
enum class RoutingMode { ExcludeSelected, IncludeSelected }
