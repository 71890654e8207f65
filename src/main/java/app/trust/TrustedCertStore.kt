/*
 * Indexes CA certificates by subject name and finds a certificate's issuer among those sharing its
 * issuer name whose public key verifies its signature.
 */
package app.trust

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class TrustedCertStore(vararg caCerts: X509Certificate) : IssuerIndex {
    val bySubject = mutableMapOf<X500Principal, MutableSet<X509Certificate>>()
    init {
        for (cert in caCerts) {
            bySubject.getOrPut(cert.subjectX500Principal) { mutableSetOf() }.add(cert)
        }
    }
    override fun findIssuer(child: X509Certificate): X509Certificate? {
        val candidates = bySubject[child.issuerX500Principal] ?: return null
        // Any verification exception counts as a mismatch; null means no candidate matched.
        return candidates.firstOrNull { ca ->
            try {
                child.verify(ca.publicKey)
                true
            } catch (_: Exception) {
                false
            }
        }
    }
    override fun equals(other: Any?): Boolean = other === this || (other is TrustedCertStore && other.bySubject == bySubject)
    override fun hashCode(): Int = bySubject.hashCode()
}
