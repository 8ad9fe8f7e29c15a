package com.welterex.androidsdk;

public final class R {

    private R() {
    }

    public static final class layout {
        public static final int activity_test = 2131558429;

        private layout() {
        }
    }

    public static final class raw {
        public static final int bitmap_download = 2131820544;
        public static final int convergence_fragment = 2131820545;
        public static final int disp_model_dfffaf8_352_192 = 2131820546;
        public static final int disparity_fragment = 2131820547;
        public static final int dof_fragment = 2131820548;
        public static final int dof_vertex = 2131820549;
        public static final int forward_mapping_fragment = 2131820550;
        public static final int forward_mapping_vertex = 2131820551;
        public static final int fragment_forward_mapping_fragment = 2131820556;
        public static final int go4v = 2131820558;
        public static final int go4v_fragment = 2131820559;
        public static final int go4v_simplify_07072021 = 2131820560;
        public static final int layoutdetection_float_model = 2131820561;
        public static final int mirroring_vertex = 2131820563;
        public static final int passthrough_vflip = 2131820564;
        public static final int passthru_fragment = 2131820565;
        public static final int run1267_quantized = 2131820566;
        public static final int run1501_quantized = 2131820567;
        public static final int stereo_fragment = 2131820568;
        public static final int texture_download_fragment = 2131820569;
        public static final int vertex = 2131820570;
        public static final int video_2d3d_fragment = 2131820574;

        private raw() {
        }
    }

    public static final class string {
        public static final int snpe_name = 2131886297;

        private string() {
        }
    }
}
