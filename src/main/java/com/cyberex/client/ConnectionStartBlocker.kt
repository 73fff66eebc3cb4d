package com.cyberex.client

/** What keeps a mobile connection from starting, as decided by [ConnectionStartPolicy]. */
internal enum class ConnectionStartBlocker { Hashes, Link, Server, Port, StoredSecret, Password }
