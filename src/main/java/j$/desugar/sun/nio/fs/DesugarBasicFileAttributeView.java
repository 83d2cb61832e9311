/*
 * Backs the basic attribute view with a Path. Reads first run the file system provider's access
 * check, then build attributes from the path's java.io.File. Writes set the last-modified time
 * through File.setLastModified.
 */
package j$.desugar.sun.nio.fs;

import j$.nio.file.AccessMode;
import j$.nio.file.Path;
import j$.nio.file.attribute.BasicFileAttributes;
import j$.nio.file.attribute.FileTime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

class DesugarBasicFileAttributeView extends DesugarAbstractBasicFileAttributeView {
  private final Path path;

  public DesugarBasicFileAttributeView(Path path) {
    this.path = path;
  }

  @Override
  public BasicFileAttributes readAttributes_2() {
    // check if path is accessible
    try {
      path.getFileSystem().provider().checkAccess(path);
    } catch (IOException e) {
      // Wrapped as unchecked because readAttributes_2 declares no checked exception.
      throw new UncheckedIOException(e);
    }
    return DesugarBasicFileAttributes.create(path.toFile());
  }

  @Override
  public void setTimes(FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime)
      throws IOException {
    // The WRITE access check runs before any change; a false return from setLastModified becomes
    // an IOException.
    if (lastModifiedTime != null || lastAccessTime != null) {
      path.getFileSystem().provider().checkAccess(path, AccessMode.WRITE);
      if (lastModifiedTime != null
          && !path.toFile().setLastModified(lastModifiedTime.to(TimeUnit.MILLISECONDS))) {
        throw new IOException("File.setLastModified did not succeed on " + path);
      }
    }
  }
}
