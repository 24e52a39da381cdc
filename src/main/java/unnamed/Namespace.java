package unnamed;

/**
 * The namespace of an element written by RecordWriter; it carries no data there.
 */
public final class Namespace {
}
