/*
 * An empty interface with no members, so implementing it only tags a type.
 */
package markers

interface Marker
