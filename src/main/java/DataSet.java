/**
 * One file of the data store: its name, its kind (the file's extension) and its text.
 */
public record DataSet(String name, String kind, String text) {
}
