// Stand-in for media3's DataSource (androidx.media3:media3-datasource); nothing is read here.
package androidx.media3.datasource;

public interface DataSource {
    /**
     * Declares no createDataSource here, unlike media3.
     */
    interface Factory {
    }
}
