// Stand-in for the old ad SDK, which no registry serves: a request for an ad, holding nothing.
package com.google.ads;

public class AdRequest {
}
