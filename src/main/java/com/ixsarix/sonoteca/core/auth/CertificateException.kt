/*
 * Carries a message describing why an entitlement certificate was rejected.
 */
package com.ixsarix.sonoteca.core.auth

class CertificateException(message: String) : Exception(message)
