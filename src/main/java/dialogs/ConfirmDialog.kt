/*
 * A second name for AlertHelper; constructing either one shows the same dialog.
 */
package dialogs

typealias ConfirmDialog = AlertHelper
