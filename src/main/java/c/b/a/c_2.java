package c.b.a;

import a.ab;

import c.d_2;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

final class c_2<T> implements d_2<ab, T> {
 private final Gson a;
 private final TypeAdapter<T> b;

 c_2(Gson gson, TypeAdapter<T> adapter) {
  this.a = gson;
  this.b = adapter;
 }

 @Override public T a(ab value) throws IOException {
  JsonReader jsonReader = a.newJsonReader(value.e());
  // The body is closed in finally, so it is released whether reading succeeds or throws.
  try {
   return b.read(jsonReader);
  } finally {
   value.close();
  }
 }
}
