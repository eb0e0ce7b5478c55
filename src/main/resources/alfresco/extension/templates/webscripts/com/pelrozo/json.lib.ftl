<#-- JSON values: null, booleans, numbers, dates as yyyy-MM-dd HH:mm:ss, strings, lists and maps -->
<#macro value x><#if x?is_boolean || x?is_number>${x?c}<#elseif x?is_date_like>"${x?datetime?string("yyyy-MM-dd HH:mm:ss")}"<#elseif x?is_string>"${x?json_string}"<#elseif x?is_sequence>[<#list x as i><@value i/><#sep>, </#list>]<#else><@fields x, x?keys/></#if></#macro>
<#-- the named keys of a map or an object, a missing value as null -->
<#macro fields o keys>{<#list keys as k>"${k}": <#if o[k]??><@value o[k]/><#else>null</#if><#sep>, </#list>}</#macro>
