package org.gallarel.olm;

public final class R {
    private R() {}

    public static final class string {
        public static final int git_olm_revision;
        public static final int git_olm_revision_date;
        public static final int git_olm_revision_unix_date = 2131755327;
        public static final int app_name = 2131755055;

        static {
            git_olm_revision = 2131755325;
            git_olm_revision_date = 2131755326;
        }

        private string() {}
    }

}
