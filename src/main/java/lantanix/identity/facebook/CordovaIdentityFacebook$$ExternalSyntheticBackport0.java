/*
 * Declares an empty final class with no fields or methods.
 */
package lantanix.identity.facebook;

public final class CordovaIdentityFacebook$$ExternalSyntheticBackport0 { }
