/*
 * Lets media.VideoLocal name models.VideoItem; the two are one type.
 */
package media

typealias VideoLocal = models.VideoItem
