/*
 * Form scripts for the Brivorix formsets. "host" is the app's ScriptHandler.
 * Field events call Script.<handler>(fieldJson); form events call Script.<handler>().
 */
var Script = {

    /*
     * Runs when a casebook is loaded. The app calls it once before the picklist file is open
     * and once after, so the first call only logs.
     */
    onLoad: function () {
        try {
            host.createPicklistTable('Weather');
            host.setPicklistValues('Weather', [
                ['CLR', 'Clear'],
                ['RAN', 'Rain'],
                ['FOG', 'Fog'],
                ['SNW', 'Snow']
            ]);
        } catch (e) {
            host.log('Picklist not open yet: ' + e);
        }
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
