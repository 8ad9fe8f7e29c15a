package com.qualcomm.qti.snpe;

public final class R {

    private R() {
    }

    public static final class string {

        public static final int snpe_name = 2131886297;

        private string() {
        }
    }
}
