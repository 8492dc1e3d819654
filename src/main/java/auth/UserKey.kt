/*
 * Wraps the uid string that persistence queries use to select one user's rows.
 */
package auth

class UserKey(@JvmField val uid: String)
