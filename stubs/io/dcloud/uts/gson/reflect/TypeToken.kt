// Stand-in for the app runtime's bundled Gson (package io.dcloud.uts.gson.reflect): Gson's own
// TypeToken under the runtime's package name.
package io.dcloud.uts.gson.reflect

typealias TypeToken<T> = com.google.gson.reflect.TypeToken<T>
