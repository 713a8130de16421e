// Stand-in for net.steamcrafted:materialiconlib, which no registry here serves: the icon values
// that the app names.
package net.steamcrafted.materialiconlib

class MaterialDrawableBuilder {
    enum class IconValue { PHONE, EMAIL, WEB, TWITTER, FACEBOOK }
}
