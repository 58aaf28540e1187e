/*
 * Result kinds whose labels equal their names; detect picks a kind by searching for a label inside
 * a string, in a fixed priority order.
 */
package mx.org.solbevik.denuemv.resulttype;

public enum  ResultType{
    TIPO("TIPO"),
    FICHA("FICHA"),
    ID("ID"),
    RUTA("RUTA"),

    APP("APP"),
    ESTABLECIMIENTO("ESTABLECIMIENTO"),
    CATEGORIA("CATEGORIA"),
    IDEE("IDEE");

    public String label = "";

    ResultType(String label){
        this.label = label;
    }

    public static ResultType fromName(String name){
        // valueOf throws IllegalArgumentException for a name that is not one of the constants.
        return ResultType.valueOf(name);
    }

    public static ResultType detect(String str){
        if(str == null){
            return null;
        }

        // Uppercasing makes the match case-insensitive, so "app" matches APP.
        str = str.toUpperCase();

        // Checks APP, ESTABLECIMIENTO, CATEGORIA and IDEE in that order and returns the first
        // label contained, so "APP_CATEGORIA" gives APP; TIPO, FICHA, ID and RUTA are never
        // returned.
        if(str.contains(ResultType.APP.label)){
            return ResultType.APP;
        }else if(str.contains(ResultType.ESTABLECIMIENTO.label)){
            return ResultType.ESTABLECIMIENTO;
        }else if(str.contains(ResultType.CATEGORIA.label)){
            return ResultType.CATEGORIA;
        }else if(str.contains(ResultType.IDEE.label)){
            return ResultType.IDEE;
        }else{
            return null;
        }
    }
}
