package com.norvario.core.dialog

import com.norvario.core.transactions.Delegate

/**
 * One option of a dialog: its label and what it runs.
 */
class DialogItem(val text: String?, val delegate: Delegate)
