<#import "../json.lib.ftl" as json>
{"shared": <@json.value shared/>}
