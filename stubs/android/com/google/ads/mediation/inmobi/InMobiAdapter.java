/* Stand-in for the InMobi mediation adapter (an ad service, not rebuilt here): only named as the
 * key of an ad request's network extras. */
package com.google.ads.mediation.inmobi;

public class InMobiAdapter {
}
