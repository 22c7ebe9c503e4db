/*
 * Form scripts for the Brivorix formsets. "host" is the app's ScriptHandler.
 * Field events call Script.<handler>(fieldJson); form events call Script.<handler>().
 */
var Script = {

    /*
     * Runs when a casebook is loaded, with its picklist file open: fills the Weather picklist.
     */
    onLoad: function () {
        host.createPicklistTable('Weather');
        host.setPicklistValues('Weather', [
            ['CLR', 'Clear'],
            ['RAN', 'Rain'],
            ['FOG', 'Fog'],
            ['SNW', 'Snow']
        ]);
    },

    /*
     * Make spinner changed: copy the make into the Summary field of the same page while
     * Summary is still empty.
     */
    onMakeChange: function (field) {
        var summary = { ref: 'parent:summary', context: field.qualified_name };
        if (field.value && !host.getField(summary).value) {
            host.setFieldValue(summary, field.value);
        }
    },

    onFormInflated: function () {
        host.log('Site form inflated');
    }
};
