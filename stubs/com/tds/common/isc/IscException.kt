// Stand-in for the TDS service registry's error (the maker's own SDK, not fetched).
package com.tds.common.isc

class IscException(message: String, cause: Throwable? = null) : Exception(message, cause)
