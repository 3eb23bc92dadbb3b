/*
 * Two magazine visibility values that Gson reads and writes, and that print as their lowercase
 * key.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

enum class MagazineVisibility private constructor(val key: String) {

    @SerializedName("public")
    publicMagazine("public"),
    @SerializedName("private")
    privateMagazine("private");

    override fun toString(): String {
        return key
    }
}
