/*
 * Holds the app package name and an extra-key prefix built from it.
 */
package so.dian.powerblue.utils

object Constants {

    const val PACKAGE_NAME = "so.dian.powerblue"

    const val PREFIX_KEY = "$PACKAGE_NAME.extra."

}
