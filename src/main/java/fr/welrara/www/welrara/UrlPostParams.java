/*
 * Builds a form-encoded parameter string: add URL-encodes each key and value as UTF-8 and appends
 * the pair in order, and stringify joins the pairs as key=value separated by &.
 */
package fr.welrara.www.welrara;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class UrlPostParams {
    public ArrayList paramList = new ArrayList();

    public UrlPostParams() {
    }

    /**
     * Returns false only when UTF-8 is reported unsupported; a repeated key is kept as a separate
     * pair.
     */
    public boolean add(String key, String value) {
        try {
            this.paramList.add(new UrlPostParam(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(value, "UTF-8")));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * An empty list gives ""; pairs (a, 1) and (b, x y) give "a=1&b=x+y".
     */
    public String stringify() {
        String s = "";
        for (int i = 0; i < this.paramList.size(); i++) {
            if (i > 0) {
                s += "&";
            }
            UrlPostParam param = (UrlPostParam)this.paramList.get(i);
            s += param.key;
            s += "=";
            s += param.value;
        }
        return s;
    }

    private class UrlPostParam {
        public String key;
        public String value;

        private UrlPostParam(String key, String value) {
           this.key = key;
           this.value = value;
        }
    }
}
