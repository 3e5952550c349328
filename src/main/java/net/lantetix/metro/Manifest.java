package net.lantetix.metro;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public final static class permission {
        /**
         * GCM requires this permission to be the app package followed by .permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE="net.lantetix.metro.permission.C2D_MESSAGE";
    }
}
