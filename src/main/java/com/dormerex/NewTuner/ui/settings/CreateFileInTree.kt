/*
 * Creates a binary-typed document in a Storage Access Framework tree, returning its URI or null.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract

private fun createFileInTree(treeUri: Uri, resolver: ContentResolver, displayName: String): Uri? {
    val treeDocId = DocumentsContract.getTreeDocumentId(treeUri)
    // Uses the tree's root document as the parent, so the file goes at the tree's top level.
    val parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocId)
    return DocumentsContract.createDocument(resolver, parentUri, "application/octet-stream", displayName)
}
