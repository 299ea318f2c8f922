package com.belveren.missinglettersforkids

/**
 * One app of the more-apps grid. A local image names a drawable; otherwise imageName is its URL.
 */
class MoreAppImgItem {
    var imageName = ""
    var name = ""
    var playStoreUrl = ""
    var isLocalImage = false
}
