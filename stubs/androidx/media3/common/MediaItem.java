// Stand-in for media3's MediaItem (androidx.media3:media3-common): a URI with its MIME type, DRM, ads and subtitles.
package androidx.media3.common;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * No equals is defined here, so two MediaItems are equal only when they are one object; media3's
 * MediaItem compares fields such as localConfiguration.
 */
public final class MediaItem {
    @Nullable public final LocalConfiguration localConfiguration;

    private MediaItem(@Nullable LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        @Nullable public final String mimeType;
        @Nullable public final AdsConfiguration adsConfiguration;
        public final List<SubtitleConfiguration> subtitleConfigurations;

        LocalConfiguration(Builder b) {
            uri = b.uri;
            mimeType = b.mimeType;
            adsConfiguration = b.adsConfiguration;
            subtitleConfigurations = Collections.unmodifiableList(new ArrayList<>(b.subtitleConfigurations));
        }
    }

    public static final class Builder {
        @Nullable private Uri uri;
        @Nullable private String mimeType;
        @Nullable private AdsConfiguration adsConfiguration;
        private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();

        public Builder setUri(@Nullable Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setUri(@Nullable String uri) {
            return setUri(uri == null ? null : Uri.parse(uri));
        }

        public Builder setMimeType(@Nullable String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** No media is decrypted here, so the DRM configuration is not kept. */
        public Builder setDrmConfiguration(@Nullable DrmConfiguration drmConfiguration) {
            // media3 keeps it as localConfiguration.drmConfiguration; here it is dropped.
            return this;
        }

        public Builder setAdsConfiguration(@Nullable AdsConfiguration adsConfiguration) {
            this.adsConfiguration = adsConfiguration;
            return this;
        }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
            this.subtitleConfigurations = subtitleConfigurations;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(this));
        }
    }

    public static final class DrmConfiguration {
        private DrmConfiguration() {
        }

        public static final class Builder {
            /**
             * The scheme and license URI are dropped, where media3 keeps them in the built
             * DrmConfiguration.
             */
            public Builder(UUID scheme) {
            }

            public Builder setLicenseUri(@Nullable String licenseUri) {
                return this;
            }

            public DrmConfiguration build() {
                return new DrmConfiguration();
            }
        }
    }

    public static final class AdsConfiguration {
        public final Uri adTagUri;

        private AdsConfiguration(Uri adTagUri) {
            this.adTagUri = adTagUri;
        }

        public static final class Builder {
            private final Uri adTagUri;

            public Builder(Uri adTagUri) {
                this.adTagUri = adTagUri;
            }

            public AdsConfiguration build() {
                return new AdsConfiguration(adTagUri);
            }
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        @Nullable public final String mimeType;
        @Nullable public final String language;
        @Nullable public final String label;

        private SubtitleConfiguration(Builder b) {
            uri = b.uri;
            mimeType = b.mimeType;
            language = b.language;
            label = b.label;
        }

        public static final class Builder {
            private final Uri uri;
            @Nullable private String mimeType;
            @Nullable private String language;
            @Nullable private String label;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setMimeType(@Nullable String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setLanguage(@Nullable String language) {
                this.language = language;
                return this;
            }

            public Builder setLabel(@Nullable String label) {
                this.label = label;
                return this;
            }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
