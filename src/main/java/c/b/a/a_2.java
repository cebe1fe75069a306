package c.b.a;

import a.ab;
import a.z;

import c.d_2;
import c.l;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public final class a_2 extends d_2.a_2 {

    private final Gson a;

    private a_2(Gson gson) {
        // Rejects null here, so the failure shows when the factory is built rather than on the
        // first conversion.
        if (gson == null) throw new NullPointerException("gson == null");
        this.a = gson;
    }

    /**
     * Each call creates a new Gson with default settings, so nothing is shared with a customised
     * instance.
     */
    public static a_2 a() { return a(new Gson()); }

    public static a_2 a(Gson gson) {
        return new a_2(gson);
    }

    @Override
    public d_2<ab, ?> a(Type type, Annotation[] annotations, l retrofit) {
        // The adapter is looked up once per type, when the converter is created, and then reused
        // for every body. The annotations are not consulted.
        TypeAdapter<?> adapter = a.getAdapter(TypeToken.get(type));
        return new c_2<>(a, adapter);
    }

    @Override
    public d_2<?, z> a(Type type, Annotation[] parameterAnnotations,
                                                               Annotation[] methodAnnotations, l retrofit) {
        // Same lookup as for response bodies, so both directions use the same Gson type mapping.
        TypeAdapter<?> adapter = a.getAdapter(TypeToken.get(type));
        return new b_2<>(a, adapter);
    }
}
