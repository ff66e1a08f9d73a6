// Stand-in for the platform's metadata service: reads forms/<id>.json from the classpath.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Metadata {

    private static final Map<String, FormMeta> FORMS = new HashMap<>();

    private Metadata() {
    }

    /** The form's metadata, or null when there is no file for it. */
    public static synchronized FormMeta form(String formId) {
        if (!FORMS.containsKey(formId)) {
            FORMS.put(formId, read(formId));
        }
        return FORMS.get(formId);
    }

    /** The fields of the entity (in file order); empty when it has no file. */
    public static Map<String, FieldProp> fields(String entity) {
        FormMeta form = form(entity);
        return form == null ? Collections.<String, FieldProp>emptyMap() : form.fields;
    }

    private static FormMeta read(String formId) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
            return new FormMeta(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
