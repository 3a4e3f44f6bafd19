/*
 * Global singleton holding a constant key string and two mutable flags, both starting false.
 */
package kb2.soft.carexpenses

object AppConfig {
    const val base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
    var pro = false
    var dev = false
}
