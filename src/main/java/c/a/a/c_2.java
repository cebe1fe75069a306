package c.a.a;

import c.k;

import d.h_2;

/**
 * Keeps no per-type state, so one shared instance serves every element type.
 */
final class c_2<T> implements d.b_2.b_3 {

    private static final c_2<Object> a = new c_2<>();

    @SuppressWarnings("unchecked")
    static <R> c_2<R> a() {
        // The unchecked cast is harmless because nothing in this class stores or creates a T.
        return (c_2<R>) a;
    }

    public h_2<? super k<T>> a(final h_2<? super T> subscriber) {
        return new h_2<k<T>>(subscriber) {
            @Override
            public void a(k<T> response) {
                // When c() is false, the value is wrapped in b_2 and goes to the error overload
                // rather than the value overload. LaunchActivity checks for b_2 by type.
                if (response.c()) {
                    subscriber.a(response.d());
                } else {
                    subscriber.a(new b_2(response));
                }
            }

            @Override
            public void a(Throwable e) {
                subscriber.a(e);
            }

            @Override
            public void l_() {
                subscriber.l_();
            }
        };
    }

    @Override
    public Object call(Object o) {
        // A raw cast, so an argument that is not an h_2 throws ClassCastException.
        return a((h_2) o);
    }
}
