/*
 * Implements the "basic" file attribute view on top of readAttributes_2 and setTimes, which the
 * subclass in this package overrides. Reads go through readAttributes(String[]): the names are
 * checked against the nine basic names, one attribute snapshot is fetched, and the matching values
 * are copied into a map that is returned read-only. Writes go through setAttribute, which sends
 * each of the three time attributes to setTimes with the other two slots null.
 */
package j$.desugar.sun.nio.fs;

import j$.nio.file.attribute.BasicFileAttributeView;
import j$.nio.file.attribute.BasicFileAttributes;
import j$.nio.file.attribute.FileTime;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

abstract class DesugarAbstractBasicFileAttributeView implements BasicFileAttributeView {

  /**
   * The only names readAttributes accepts besides "*"; any other name makes AttributesBuilder
   * throw IllegalArgumentException.
   */
  static final Set<String> basicAttributeNames =
      DesugarUtil.newSet(new String[] {
          "size",
          "creationTime",
          "lastAccessTime",
          "lastModifiedTime",
          "fileKey",
          "isDirectory",
          "isRegularFile",
          "isSymbolicLink",
          "isOther"});

  protected DesugarAbstractBasicFileAttributeView() {}

  @Override
  public String name() {
    return "basic";
  }

  /**
   * Only the three time attributes are writable, each filling one setTimes slot; for example
   * "lastAccessTime" calls setTimes(null, value, null). A value that is not a FileTime raises
   * ClassCastException, and a null attribute raises NullPointerException at equals.
   */
  public void setAttribute(String attribute, Object value) throws IOException {
    if (attribute.equals("lastModifiedTime")) {
      setTimes((FileTime) value, null, null);
      return;
    }
    if (attribute.equals("lastAccessTime")) {
      setTimes(null, (FileTime) value, null);
      return;
    }
    if (attribute.equals("creationTime")) {
      setTimes(null, null, (FileTime) value);
      return;
    }
    // Readable-only names such as "size" also end here.
    throw new IllegalArgumentException("'" + name() + ":" + attribute + "' not recognized");
  }

  /**
   * Records which names the caller asked for, then stores values only for those; a "*" anywhere in
   * the request switches on copying of every name.
   */
  static class AttributesBuilder {
    private Set<String> names = new HashSet<>();
    private Map<String, Object> map = new HashMap<>();
    private boolean copyAll;

    /**
     * Validation is eager: an unknown name throws even when "*" is also present, repeated names
     * collapse in the set, and an empty request matches nothing, giving an empty map.
     */
    private AttributesBuilder(Set<String> allowed, String[] requested) {
      for (String name : requested) {
        if (name.equals("*")) {
          copyAll = true;
        } else {
          if (!allowed.contains(name)) throw new IllegalArgumentException("'" + name + "' not recognized");
          names.add(name);
        }
      }
    }

    static AttributesBuilder create(Set<String> allowed, String[] requested) {
      return new AttributesBuilder(allowed, requested);
    }

    boolean match(String name) {
      return copyAll || names.contains(name);
    }

    void add(String name, Object value) {
      map.put(name, value);
    }

    Map<String, Object> unmodifiableMap() {
      return Collections.unmodifiableMap(map);
    }
  }

  /**
   * Reads each value from attrs only if the builder matches it; a request of
   * ["size","isDirectory"] yields exactly those two entries.
   */
  final void addRequestedBasicAttributes(
      BasicFileAttributes attrs, AttributesBuilder builder) {
    if (builder.match("size")) builder.add("size", attrs.size());
    if (builder.match("creationTime")) builder.add("creationTime", attrs.creationTime());
    if (builder.match("lastAccessTime")) builder.add("lastAccessTime", attrs.lastAccessTime());
    if (builder.match("lastModifiedTime")) builder.add("lastModifiedTime", attrs.lastModifiedTime());
    if (builder.match("fileKey")) builder.add("fileKey", attrs.fileKey());
    if (builder.match("isDirectory")) builder.add("isDirectory", attrs.isDirectory());
    if (builder.match("isRegularFile")) builder.add("isRegularFile", attrs.isRegularFile());
    if (builder.match("isSymbolicLink")) builder.add("isSymbolicLink", attrs.isSymbolicLink());
    if (builder.match("isOther")) builder.add("isOther", attrs.isOther());
  }

  public Map<String, Object> readAttributes(String[] requested) {
    AttributesBuilder builder =
        AttributesBuilder.create(basicAttributeNames, requested);
    // The builder is created, and so validated, before readAttributes_2 runs, so a bad name fails
    // before the file is touched.
    addRequestedBasicAttributes(
        this.readAttributes_2(), builder);
    return builder.unmodifiableMap();
  }
}
