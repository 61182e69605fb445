// Stand-in for Facebook's Sharer (its share SDK is not served whole here).
package com.facebook.share

interface Sharer {
    class Result(val postId: String?)
}
