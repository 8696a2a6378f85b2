package com.selmeno.chiuchiutamquoc;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated constant: the app's package name plus the C2D_MESSAGE permission suffix.
         */
        public static final String C2D_MESSAGE="com.selmeno.chiuchiutamquoc.permission.C2D_MESSAGE";
    }
}
