/**
 * Looks up a named data set of a given kind in a store shared by every instance. initialize opens
 * the store once per class, and lookup needs it opened first; resolved records whether this
 * instance's lookup found something.
 */
public class ResourceLoader {
    private static DataStore store = null;
    private static boolean loaded = false;
    private String resourceName = "";
    private String resourceKind = "";
    private boolean resolved = false;

    public ResourceLoader(String resourceName, String resourceKind) {
        this.resourceName = resourceName;
        this.resourceKind = resourceKind;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public final boolean isResolved() {
        return resolved;
    }

    public void initialize(String commandLinePath) {
        // Later calls skip setup, so the first path given wins.
        if (store == null) {
            DataStore.configure(commandLinePath);
            store = DataStore.getInstance();
            store.open();
            loaded = true;
        }
    }

    public final DataSet lookup() {
        DataSet resource = null;
        if (!resourceName.isEmpty()) {
            resource = store.get(resourceName, resourceKind);
            if (resource != null)
                resolved = true;
        }
        return resource;
    }
}
