package com.linkedin.audiencenetwork.core.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Defines an abstraction over a list data builder which is used to build concrete object
 *
 * @see DataModelBuilder
 */
object ListDataBuilder {
    /**
     * Builds a list of objects which is being retrieved as part of a property within a json object.
     *
     * @param jsonArray The JsonArray from which to extract the list of objects. This value could be null which will be
     * handled gracefully by returning an empty list.
     * @param dataModelBuilder DataModelBuilder to be used if the inflated object belongs to DataModel.
     *
     * @return A list of T belonging to the JsonArray
     *
     * @throws JSONException if:
     * * if the value is of inflated type DataModel but the DataModelBuilder is not provided
     * * if the value is of an unsupported type by DataBuilders
     */
    inline fun <reified T> get(jsonArray: JSONArray?, dataModelBuilder: DataModelBuilder? = null): List<T> {
        // A null array yields an empty list rather than an error.
        if (jsonArray == null) {
            return emptyList()
        }
        val listOfValues = mutableListOf<T>()
        for (index in 0 until jsonArray.length()) {
            val inflatedObject = jsonArray.get(index)
            val dataModelValues: T = when {
                // DataModel types are checked first because the raw element is a JSONObject that
                // must be built, not cast.
                DataModel::class.java.isAssignableFrom(
                    T::class.java
                ) -> {
                    if (dataModelBuilder != null) {
                        // An element that is not a JSONObject fails this cast with
                        // ClassCastException rather than JSONException.
                        dataModelBuilder.build(inflatedObject as JSONObject) as T
                    } else {
                        throw JSONException("${T::class.java.simpleName} is of type 'DataModel' but no 'DataModelBuilder' is provided")
                    }
                }
                // Parsed JSON numbers arrive as Double or Int, not Float, so both are converted
                // when T is Float.
                inflatedObject is Double && T::class == Float::class -> {
                    (inflatedObject.toFloat() as T)
                }
                inflatedObject is Int && T::class == Float::class -> {
                    (inflatedObject.toFloat() as T)
                }
                // Reified T makes this a real runtime type check.
                inflatedObject is T -> {
                    inflatedObject
                }
                else -> {
                    throw JSONException("Unsupported type: ${T::class.java.simpleName} for jsonValue: $inflatedObject")
                }
            }
            listOfValues.add(dataModelValues)
        }
        return listOfValues
    }
}
