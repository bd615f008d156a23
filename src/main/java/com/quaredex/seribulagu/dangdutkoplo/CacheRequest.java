package com.quaredex.seribulagu.dangdutkoplo;

/**
 * A request to the cache service that waits for its connection; dropped when the connection
 * goes. The screens make none yet, so it holds nothing.
 */
final class CacheRequest {
}
