package com.daldenor.ds3;

import java.io.File;

/** Mapping documents to filesystem paths (SAF document id decoding). */
final class DocPath {
  private DocPath() {}

  static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";

  /** Joins a relative path onto the mount point of its storage volume. */
  static File volume(File external, String id, String rel) {
    // "primary" in any letter case maps to the external storage directory. Any other volume id
    // maps to /storage/<id>.
    File root = "primary".equalsIgnoreCase(id) ? external : new File("/storage/" + id);
    return rel.isEmpty() ? root : new File(root, rel);
  }

  /**
   * Resolves the id of a document: everything before ':' is the storage volume, the remainder is
   * the relative path in the volume. Returns null for other authorities, broken "raw:" entries,
   * and ids without a volume.
   */
  static File document(String authority, String docId, File external) {
    if (docId == null) return null;
    if (docId.startsWith("raw:")) {
      // Only "raw:" followed by an absolute path is accepted, from any authority: "raw:/x" gives
      // /x, while "raw:" and "raw:x" give null.
      return docId.length() > 4 && docId.charAt(4) == '/' ? new File(docId.substring(4)) : null;
    }
    if (!EXTERNAL_STORAGE.equals(authority)) return null;
    int colon = docId.indexOf(':');
    // "primary:Download/a" gives <external>/Download/a, and an id ending in ':' gives the volume
    // root.
    return colon < 0 ? null : volume(external, docId.substring(0, colon), docId.substring(colon + 1));
  }
}
