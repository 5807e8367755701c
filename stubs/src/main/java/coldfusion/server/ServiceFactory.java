// Stands in for the host server: hands out the server's services.
package coldfusion.server;

public final class ServiceFactory {
    private static VectorStoreService vectorStoreService;

    public static synchronized VectorStoreService getVectorStoreService(boolean create) {
        if (vectorStoreService == null && create) {
            vectorStoreService = new VectorStoreService();
        }
        return vectorStoreService;
    }
}
