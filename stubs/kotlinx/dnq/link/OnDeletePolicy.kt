// Stand-in for Xodus-DNQ's OnDeletePolicy (the in-memory store keeps links as they are)
package kotlinx.dnq.link

/**
 * Only CASCADE and CLEAR exist in this stub; Xodus-DNQ also has FAIL.
 */
enum class OnDeletePolicy { CASCADE, CLEAR }
