/*
 * Both aliases name java.io.File, so values pass between them freely.
 */
package rs.lib.mp.file

typealias LocalFile = java.io.File

typealias MpFile = java.io.File
