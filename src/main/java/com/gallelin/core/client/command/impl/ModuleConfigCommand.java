/*
 * Reconfigures one detection module from a JSON request holding moduleName and a parameters array.
 * The named module is looked up, disabled, has each RaspValue-annotated field overwritten from the
 * matching parameter entry, and is then enabled again. Values flow from execute through
 * applyParameters, applyParameter and applyValue, which converts numbers and hands arrays to
 * applyArrayValue; fields with no matching entry keep their current value.
 */
package com.gallelin.core.client.command.impl;

import com.gallelin.api.Module;
import com.gallelin.api.annotation.RaspValue;
import com.gallelin.api.util.StringUtils;
import com.gallelin.core.client.command.Command;
import com.gallelin.core.client.command.CommandResult;
import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.module.ModuleHolder;
import com.gallelin.core.module.ModuleManager;
import com.gallelin.core.util.HashedStringSet;
import com.gallelin.core.util.Md5Utils;
import com.gallelin.core.util.ReflectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Configure detection module
 */
public class ModuleConfigCommand implements Command {

    private final ModuleManager moduleManager;

    public ModuleConfigCommand(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    @Override
    public CommandType getType() {
        return CommandType.MODULE_CONFIG;
    }

    @Override
    public CommandResult execute(String args) throws Throwable {
        RaspLogger.debug("module config: " + args);
        JSONTokener tokener = new JSONTokener(args);
        // Expected shape is {moduleName: ..., parameters: [{name: ..., value: ...}, ...]};
        // org.json get throws a JSONException when moduleName or parameters is absent.
        JSONObject requestObject = new JSONObject(tokener);

        String moduleName = requestObject.get("moduleName").toString();

        ModuleHolder holder = findModule(moduleName);
        if (holder == null) {
            return CommandResult.badRequest(moduleName + " not found", getType());
        }

        Module module = holder.getModule();
        if (module == null) {
            return CommandResult.badRequest(moduleName + " not found", getType());
        }

        try {
            // The module is off while its fields change and is switched back on afterwards; a
            // throw from any of these three steps is logged below and the command still returns
            // success.
            moduleManager.disableModule(holder);
            applyParameters(module, (JSONArray) requestObject.get("parameters"));
            moduleManager.enableModule(holder);
        } catch (Throwable e) {
            RaspLogger.error("update module config error", e);
        }

        return CommandResult.success("success", getType());
    }

    /**
     * Search module by name
     *
     * @param moduleName module name
     * @return module holder
     */
    private ModuleHolder findModule(String moduleName) {
        return moduleManager.getModule(moduleName);
    }

    /**
     * apply detection module configuration
     *
     * @param module      detection module
     * @param parameters  detection module configuration
     * @throws Exception  Exception
     */
    private void applyParameters(Module module, JSONArray parameters) throws Exception {
        // Each annotated field is applied on its own, and the parameters array is scanned again
        // for every field.
        Set<Field> fields = ReflectionUtils.getFieldsWithAnnotation(module.getClass(), RaspValue.class);
        for (Field field : fields) {
            RaspValue annotation = field.getAnnotation(RaspValue.class);
            String name = resolveFieldName(annotation, field);
            applyParameter(module, name, field, parameters, annotation.hash());
        }
    }

    /**
     * A blank annotation name falls back to the Java field name, so a field named x with no name
     * in its annotation reads the entry named x.
     */
    private String resolveFieldName(RaspValue annotation, Field field) {
        String name = annotation.name();
        if (StringUtils.isBlank(name)) {
            name = field.getName();
        }
        return name;
    }

    /**
     * apply detection module configuration for module field
     *
     * @param module      detection module
     * @param name        field name
     * @param field       field
     * @param parameters  module configuration
     * @param hash        hash encoding
     * @throws Exception  Exception
     */
    private void applyParameter(Module module, String name, Field field, JSONArray parameters, boolean hash) throws Exception {
        Class<?> fieldType = field.getType();
        Object param = null;
        String keyName = null;
        // An entry may be an object or an array whose first element is that object; other entries
        // are skipped. The first entry whose name equals the field's name is applied and the scan
        // stops, so later entries with the same name are ignored.
        for (Object o : parameters) {
            JSONObject object = null;
            if (o instanceof JSONArray) {
                object = (JSONObject) ((JSONArray) o).get(0);
            } else if (o instanceof JSONObject) {
                object = (JSONObject) o;
            }
            if (object == null) continue;
            // get throws when an object lacks name or value, and the cast fails when name is not a
            // string, ending the whole update.
            keyName = (String) object.get("name");
            param = object.get("value");
            if (name.equals(keyName)) {
                applyValue(module, field, fieldType, param, hash);
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void applyValue(Module module, Field field, Class<?> fieldType, Object param, boolean hash) throws Exception {
        // Numbers are brought to the field's type first, because the compatibility check below
        // requires an exact type match.
        if (param instanceof Number) {
            param = toFieldNumber((Number) param, fieldType);
        }
        if (param instanceof JSONArray) {
            // repeat type
            applyArrayValue(module, field, fieldType, param, hash);
        } else if (isCompatible(param, fieldType)) {
            ReflectionUtils.setFieldValue(field, module, param);
        } else {
            RaspLogger.warn("Unsupported field type for @RaspValue: " + fieldType.getName());
        }
    }

    /**
     * The parser gives Integer, Long or BigDecimal by the written form of the number, so 5 for a
     * long field or 0.5 for a float field is brought to the field's type here.
     */
    private static Object toFieldNumber(Number number, Class<?> fieldType) {
        // A value already parsed as Long stays as it is; field types not listed here, including
        // int, get the number as parsed.
        if (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType)) {
            return number instanceof Integer ? Long.valueOf(number.longValue()) : number;
        } else if (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType)) {
            return number.floatValue();
        } else if (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType)) {
            return number.doubleValue();
        }
        return number;
    }

    /**
     * Accepts only a value whose class matches the field's boxed or primitive type, or a String
     * for a String field; an Integer for a String field or a Long for an int field is rejected and
     * logged as unsupported.
     */
    private static boolean isCompatible(Object param, Class<?> fieldType) {
        return (param instanceof Boolean && (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType)))
                || (param instanceof Integer && (Integer.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType)))
                || (param instanceof Long && (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType)))
                || (param instanceof Float && (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType)))
                || (param instanceof Double && (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType)))
                || (param instanceof String && String.class.isAssignableFrom(fieldType));
    }

    @SuppressWarnings("unchecked")
    private static void applyArrayValue(Module module, Field field, Class<?> fieldType, Object param, boolean hash) throws Exception {
        // Set fields with hashing and String[] fields need every element to be a string; the other
        // paths pass elements on as they were parsed.
        List<Object> paramList = new ArrayList<Object>(((JSONArray) param).length());
        for (Object object : ((JSONArray) param)) {
            paramList.add(object);
        }
        if (Set.class.isAssignableFrom(fieldType)) {
            // Compatible with multiple implementation classes of sets
            Set<String> paramSet = null;
            // With hashing on, each string is stored as its MD5 hex digest in a HashedStringSet;
            // otherwise a HashSet of the raw values is used, whatever Set type the field declares.
            if (hash) {
                List<String> list = new ArrayList<String>();
                for (String s : (List<String>) (Object) paramList) {
                    list.add(Md5Utils.md5Hex(s));
                }
                paramSet = new HashedStringSet(list);
            } else {
                paramSet = new HashSet<String>((List<String>) (Object) paramList);
            }
            ReflectionUtils.setFieldValue(field, module, paramSet);
        } else if (List.class.isAssignableFrom(fieldType)) {
            // List fields receive the copied list itself, holding elements exactly as parsed.
            ReflectionUtils.setFieldValue(field, module, paramList);
        } else if (String[].class.isAssignableFrom(fieldType)) {
            ReflectionUtils.setFieldValue(field, module, paramList.toArray(new String[0]));
        } else RaspLogger.warn("Unsupported field type for @RaspValue: " + fieldType.getName());
    }
}
