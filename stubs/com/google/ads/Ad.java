// Stand-in for the ads SDK (an ad service, not rebuilt here): what can be shown as an ad.
package com.google.ads;

public interface Ad {
}
